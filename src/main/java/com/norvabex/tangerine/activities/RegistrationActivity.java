/*
 * Declares an activity with no members of its own, so it has only AppCompatActivity's behaviour.
 */
package com.norvabex.tangerine.activities;

import android.support.v7.app.AppCompatActivity;

public class RegistrationActivity extends AppCompatActivity {

}
