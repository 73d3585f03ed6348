// Stand-in for a holder of the count of elements still to be received.
package U1

class m_2(@JvmField val f: Any?)
