/*
 * Declares the callback a graph web page reaches: an empty marker type with one nested
 * sub-interface that carries the single method the page calls with its JSON text.
 */
package com.selvelor.esoftlink.android.view.graph.utils;

/**
 * Object that a graph page reaches under the JavaScript name "Android" (see
 * GraphUtils.initializeGraphView). Its methods must carry @JavascriptInterface to be callable.
 */
public interface JavaScriptInterface {

    /**
     * Implemented by the graph screens: the page calls setJSOnClickedEvent with a JSON string,
     * once with the last value after loading and then with each tapped point.
     */
    interface OnHomeGraphJSResultCallback extends JavaScriptInterface {
        /**
         * Receives the raw JSON string the page sends; the interface declares no parsing, so each
         * implementer reads the fields it needs.
         */
        void setJSOnClickedEvent(String jsonString);
    }
}
