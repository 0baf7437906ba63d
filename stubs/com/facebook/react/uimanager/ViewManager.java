// Stand-in for React Native's ViewManager; the modules here provide none.
package com.facebook.react.uimanager;

public abstract class ViewManager {
}
