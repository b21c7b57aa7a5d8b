/*
 * Declares a package-private annotation with one required int element, api, under default
 * retention.
 */
package com.norvabex.tangerine.activities;

@interface RequiresApi {
    int api();
}
