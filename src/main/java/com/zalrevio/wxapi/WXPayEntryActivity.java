package com.zalrevio.wxapi;

/**
 * Started by WeChat with its answer to a pay, which reaches the page as WXEntryActivity hands it on.
 */
public class WXPayEntryActivity extends WXEntryActivity {
}
