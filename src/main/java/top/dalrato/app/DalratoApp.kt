/*
 * On process start, stores the Application in a companion property and initializes ServiceLocator
 * with it before initPush runs.
 */
package top.dalrato.app

import android.app.Application

/**
 * Application 入口。负责初始化服务定位器与推送通道占位。
 */
class DalratoApp : Application() {

    override fun onCreate() {
        super.onCreate()
        instance = this
        ServiceLocator.init(this)
        initPush()
    }

    private fun initPush() {
    }

    companion object {
        lateinit var instance: DalratoApp
            private set
    }
}
