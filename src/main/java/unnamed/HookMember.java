/*
 * A reference to a named member: its arity, bound receiver, owner name and signature, as passed on
 * unchanged by HookMemberBase.
 */
package unnamed;

public abstract class HookMember {
    public final int arity;
    public final Object receiver;
    public final String name;
    public final String signature;

    public HookMember(int arity, Object receiver, String name, String signature) {
        this.arity = arity;
        this.receiver = receiver;
        this.name = name;
        this.signature = signature;
    }
}
