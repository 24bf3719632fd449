package com.brivivel.android.app;

public class BrivivelApplication extends BaseBrivivelApplication {
}
