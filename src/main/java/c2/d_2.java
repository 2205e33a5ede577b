package c2;

// 每次拉起前重置的事件组：a 正在显示的标签页数，b 是否已报告结束。
public class d_2 {
    public int a;
    public boolean b;
}
