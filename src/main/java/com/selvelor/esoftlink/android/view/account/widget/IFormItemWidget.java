/*
 * Callback that a hosting context implements to receive a FormItemWidget's text after each change.
 */
package com.selvelor.esoftlink.android.view.account.widget;

public interface IFormItemWidget {
    void onFormItemField(String value);
}
