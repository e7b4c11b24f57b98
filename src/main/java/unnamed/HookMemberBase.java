/*
 * Abstract layer that passes all four constructor arguments unchanged to HookMember.
 */
package unnamed;

public abstract class HookMemberBase extends HookMember {
    public HookMemberBase(int timeout, Object context, String identifier, String what) {
        super(timeout, context, identifier, what);
    }
}
