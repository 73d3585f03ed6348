// Stand-ins for two values handed to compiled suspend blocks.
package v0

class x_2(val value: Any?)

class l_2(val value: Any?)
