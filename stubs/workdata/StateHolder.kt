// Stand-in for a work-data store's state holder, which holds its database holder.
package workdata

class StateHolder(val dbHolder: Any)
