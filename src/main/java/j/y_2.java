package j;

import c2.b_2;
import c2.d_2;
import com.getcapacitor.JSObject;

// Custom Tab 回调：首个页面加载完成报告 browserPageLoaded，标签页关闭报告 browserFinished。
public class y_2 {

    private final b_2 b;

    public y_2(b_2 browser) {
        b = browser;
    }

    /** 浏览器的导航事件：2 加载完成，5 标签页显示，6 标签页隐藏。 */
    public void a(int event) {
        d_2 group = b.f;
        if (event == 2 && b.e) {
            b.e = false;
            b.a.notifyListeners("browserPageLoaded", new JSObject());
        } else if (event == 5) {
            group.a++;
        } else if (event == 6 && --group.a <= 0 && !group.b) {
            group.b = true;
            b.a.notifyListeners("browserFinished", new JSObject());
        }
    }
}
