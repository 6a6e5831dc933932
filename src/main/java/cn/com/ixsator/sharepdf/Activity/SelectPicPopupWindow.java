/*
 * Declares an empty class with no fields, methods or behaviour.
 */
package cn.com.ixsator.sharepdf.Activity;

public class SelectPicPopupWindow {
}
