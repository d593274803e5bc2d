/*
 * Provides null-aware equality and ordering helpers, plus element-wise conversions between
 * primitive and boxed long and int arrays.
 */
package net.cynefen.ares.framework.util;

public class ObjectUtils {
    public static boolean isEquals(Object o1, Object o2){
        // Identical references, including two nulls, return true at once; otherwise a null o1
        // matches only a null o2.
        return o1 == o2 || (o1 == null ? o2 == null : o1.equals(o2));
    }

    public static Long[] transformLongArray(long[] arr){
        Long[] temp = new Long[arr.length];
        for(int i=0; i<arr.length; i++){
            temp[i]=arr[i];
        }
        return temp;
    }
    /**
     * Unboxing throws NullPointerException on any null element, and a null array fails at
     * arr.length.
     */
    public static long[] transformLongArray(Long[] arr){
        long[] temp = new long[arr.length];
        for(int i=0; i<arr.length; i++){
            temp[i]=arr[i];
        }
        return temp;
    }

    public static Integer[] transformIntArray(int[] arr){
        Integer[] temp = new Integer[arr.length];
        for(int i=0; i<arr.length; i++){
            temp[i]=arr[i];
        }
        return temp;
    }
    /**
     * Same as the long version: a null element fails during unboxing.
     */
    public static int[] transformIntArray(Integer[] arr){
        int[] temp = new int[arr.length];
        for(int i=0; i<arr.length; i++){
            temp[i]=arr[i];
        }
        return temp;
    }

    /**
     * Nulls sort first, e.g. compare(null, 5) is -1 and compare(5, null) is 1; a non-null o1 is
     * cast to Comparable, so a type that is not comparable throws ClassCastException.
     */
    public static <V> int compare(V o1, V o2){
        if(o1 == null) return o2 == null ? 0 : -1;
        if(o2 == null) return 1;
        return ((Comparable)o1).compareTo(o2);
    }

}
