// Stand-in for Kotlin's Ref.ObjectRef as the compiled code names it.
package kotlin.jvm.internal;

public final class q_2 {
    public Object f;
}
