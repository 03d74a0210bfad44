/*
 * Generated styleable tables: each int array lists attribute ids in a fixed order, and the
 * RecyclerView_ index constants give positions within the RecyclerView array. Code that reads
 * styled attributes passes the array to obtain values, then fetches each one by its index
 * constant.
 */
package androidx.recyclerview;

public abstract class R$styleable {
   public static int[] ColorStateListItem = new int[]{16843173, 16843551, 16844359, 2130903083, 2130903608};
   public static int[] FontFamily = new int[]{2130903514, 2130903515, 2130903516, 2130903517, 2130903518, 2130903519, 2130903520};
   public static int[] FontFamilyFont = new int[]{16844082, 16844083, 16844095, 16844143, 16844144, 2130903512, 2130903521, 2130903522, 2130903523, 2130904149};
   public static int[] GradientColor = new int[]{16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048, 16844049, 16844050, 16844051};
   public static int[] GradientColorItem = new int[]{16843173, 16844052};
   /**
    * Element order matters, because the index constants below point into this array by position.
    */
   public static int[] RecyclerView = new int[]{16842948, 16842987, 16842993, 2130903472, 2130903473, 2130903474, 2130903475, 2130903476, 2130903617, 2130903891, 2130903944, 2130903950};
   /**
    * Each index is a position in the RecyclerView array, so RecyclerView_spanCount = 10 selects
    * element 10, the value 2130903944.
    */
   public static int RecyclerView_android_clipToPadding = 1;
   public static int RecyclerView_android_descendantFocusability = 2;
   public static int RecyclerView_android_orientation = 0;
   public static int RecyclerView_fastScrollEnabled = 3;
   public static int RecyclerView_fastScrollHorizontalThumbDrawable = 4;
   public static int RecyclerView_fastScrollHorizontalTrackDrawable = 5;
   public static int RecyclerView_fastScrollVerticalThumbDrawable = 6;
   public static int RecyclerView_fastScrollVerticalTrackDrawable = 7;
   public static int RecyclerView_layoutManager = 8;
   public static int RecyclerView_reverseLayout = 9;
   public static int RecyclerView_spanCount = 10;
   public static int RecyclerView_stackFromEnd = 11;
}
