package com.peldevik.planB.web.http

/**
 * 系统维护中异常
 *
 */
class MaintenanceException : Exception("系统维护中")
