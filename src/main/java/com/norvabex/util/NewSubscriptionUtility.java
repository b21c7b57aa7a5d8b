/*
 * Holds a nested holder type whose single field is a View.
 */
package com.norvabex.util;

import android.view.View;

public class NewSubscriptionUtility {





    public static class AddNewSubContainer
    {

        public View container;



    }


}
