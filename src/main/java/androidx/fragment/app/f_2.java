package androidx.fragment.app;

import c2.c_2;

// 待打开的请求：f 插件，g Uri，h 工具栏颜色，i 调用。
public class f_2 implements c_2 {
    public final Object f;
    public final Object g;
    public final Object h;
    public final Object i;

    public f_2(Object plugin, Object uri, Object toolbarColor, Object call) {
        f = plugin;
        g = uri;
        h = toolbarColor;
        i = call;
    }
}
