// Stand-in for Google Play services' Api (see README: stubs/): names an API that a
// GoogleApiClient is built for.
package com.google.android.gms.common.api;

public class Api {
}
