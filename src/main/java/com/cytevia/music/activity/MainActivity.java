package com.cytevia.music.activity;

public class MainActivity extends BaseActivity {}
