// Stand-in for a thread factory's runner that lowers a thread's priority before its action.
package threads

class PriorityRunner
