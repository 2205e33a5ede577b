/*
 * Turns a Custom Tab's navigation events into plugin events, using state held on the Browser.
 * isInitialLoad allows browserPageLoaded only once. TabEvents counts the tabs shown so that
 * browserFinished is sent once.
 */
package com.capacitorjs.plugins.browser;

import androidx.browser.customtabs.CustomTabsCallback;

import com.getcapacitor.JSObject;

// Custom Tab 回调：首个页面加载完成报告 browserPageLoaded，标签页关闭报告 browserFinished。
public class BrowserCallback extends CustomTabsCallback {

    private final Browser browser;

    public BrowserCallback(Browser browser) {
        this.browser = browser;
    }

    /** 浏览器的导航事件：2 加载完成，5 标签页显示，6 标签页隐藏。 */
    @Override
    public void onNavigationEvent(int event) {
        TabEvents events = browser.tabEvents;
        if (event == 2 && browser.isInitialLoad) {
            browser.isInitialLoad = false;
            browser.plugin.notifyListeners("browserPageLoaded", new JSObject());
        } else if (event == 5) {
            events.shownTabs++;
        } else if (event == 6 && --events.shownTabs <= 0 && !events.finishReported) {
            events.finishReported = true;
            browser.plugin.notifyListeners("browserFinished", new JSObject());
        }
    }
}
