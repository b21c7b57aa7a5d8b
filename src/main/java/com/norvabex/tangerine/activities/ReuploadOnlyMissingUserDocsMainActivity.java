package com.norvabex.tangerine.activities;
public class ReuploadOnlyMissingUserDocsMainActivity extends android.app.Activity {}
