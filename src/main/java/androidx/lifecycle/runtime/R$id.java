/*
 * Declares one generated integer resource id constant for this lifecycle runtime package.
 */
package androidx.lifecycle.runtime;

public abstract class R$id {
   public static int view_tree_lifecycle_owner = 2131231251;
}
