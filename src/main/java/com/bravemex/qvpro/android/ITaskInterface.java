/*
 * Callback pair a background task uses to report success, or failure with a message.
 */
package com.bravemex.qvpro.android;

public interface ITaskInterface {
    abstract void onTaskSuccess();
    abstract void onTaskFail(String errorMessage);
}
