package com.jalnebex.quanminkuaidi.activity;

public class BaseActivity extends BaseFragmentActivity {
}
