/*
 * Declares the generated attribute id used to look up the default RecyclerView style.
 */
package androidx.recyclerview;

public abstract class R$attr {
   public static int recyclerViewStyle = 2130903885;
}
