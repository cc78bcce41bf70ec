/*
 * Declares a package-private class with no fields, methods or explicit constructors.
 */
package com.google.android.gms.dynamite;

class a {
}
