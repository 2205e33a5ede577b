/*
 * Mutable counters that BrowserCallback updates: shownTabs rises on event 5 and falls on event 6,
 * and it can go below zero.
 */
package com.capacitorjs.plugins.browser;

// 每次拉起前重置的事件组：正在显示的标签页数，是否已报告结束。
public class TabEvents {
    public int shownTabs;
    public boolean finishReported;
}
