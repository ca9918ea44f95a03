/*
 * Declares an empty class VendorRowAdaptor with no fields, constructors or methods.
 */
package com.bravemex.qvpro.android;

public class VendorRowAdaptor {
}
