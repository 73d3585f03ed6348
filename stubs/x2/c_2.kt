// Stand-in for React Native's dev option handler interface.
package x2

interface c_2 {
  fun a()
}
