package com.capacitorjs.plugins.browser;

// 浏览器控制页的监听类型（待打开的请求）。
public interface BrowserControllerListener {
}
