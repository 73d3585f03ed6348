// Stand-in for an observable whose current value is handed to its observers.
package observers

class ObserverNotifier(var currentValue: Any?)
