// Stand-in for React Native's dev option handler interface.
package com.facebook.react.devsupport.interfaces

interface DevOptionHandler {
  fun onOptionSelected()
}
