package com.lorsaria.tau.pedometer;

/**
 * App 常量
 */
public final class AppConstants {}
