// Stand-in for React Native's ViewManager base class, named by a package's createViewManagers.
package com.facebook.react.uimanager

abstract class ViewManager<T, C>
