package com.galridex.reader.activity;

/** The organisation's single sign-on page (extra URL), shown as any web page of the app is. */
public class SSOActivity extends WebviewActivity {
}
