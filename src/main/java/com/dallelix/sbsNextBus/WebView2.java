package com.dallelix.sbsNextBus;

/**
 * The old host's second page: the same web page as WebView3.
 */
public class WebView2 extends WebView3 {
}
