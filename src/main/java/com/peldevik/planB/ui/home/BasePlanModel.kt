/*
 * A mutable plan record that also acts as an adapter entity, so its planType picks which fragment
 * type shows the plan. copy overwrites this instance in place from another plan, field by field.
 * to() projects a subset of the fields into a PlanDetail through a long positional constructor
 * call, passing null for every slot it does not fill. Both methods list fields by hand, so a field
 * added here reaches neither one until it is written into them.
 */
package com.peldevik.planB.ui.home

import com.peldevik.planB.ui.plan.PlanDetail
import com.peldevik.planB.ui.profile.bluetooth.lock.BluetoothLock
import com.smart.adapter.interf.SmartFragmentTypeExEntity

/**
 * getFragmentType() selects the type from planType, falling back to 1 when planType is null or blank.
 */
class BasePlanModel : SmartFragmentTypeExEntity() {

    /**
     * planId is the only identity field that is non-null, defaulting to an empty string, while
     * planCode starts as null, so callers must test planCode for null but planId only for
     * emptiness.
     */
    var planId: String = ""                             //计划ID
    var planCode: String? = null                         //计划兑换码
    var managerId: String? = ""                         //管理员ID
    var managerName: String? = ""                       //管理员昵称
    var managerCode: String? = ""                       //管理员的兑换码
    var playerId: String? = ""                          //玩家ID
    var playerName: String? = ""                        //玩家昵称
    var playerCode: String? = ""                        //玩家兑换码

    /**
     * getFragmentType reads this value, so its empty-string default, like null or any non-numeric
     * text, selects type 1, and "2" selects type 2.
     */
    var planType: String? = ""                           //计划类型 1是新人计划 2是冲水计划 3是梭哈计划
    var planUserCode: String? = ""        // 今日计划兑换码
    var propFlag: String? = ""            // 计划道具开关
    var propNum: Int? = 0                 // 计划中抽水机数量
    var cardRed: Int? = 0                 // 疯狂卡牌数量
    /**
     * Each card count has an Initial twin, and copy transfers both fields of every pair, so a
     * copied plan keeps the current and the starting amounts of each card.
     */
    var cardRedInitial: Int? = 0                 // 疯狂卡牌数量    玩家本次计划初始值
    var cardYellow: Int? = 0              // 消耗卡牌数量
    var cardYellowInitial: Int? = 0              // 消耗卡牌数量    玩家本次计划初始值
    var cardBlue: Int? = 0                // 转移卡牌数量
    var cardBlueInitial: Int? = 0         // 转移卡牌数量    玩家本次计划初始值
    var cardPurple: Int? = 0                // 冰封卡牌数量
    var cardPurpleInitial: Int? = 0         // 冰封卡牌数量    玩家本次计划初始值
    var cardBlack: Int? = 0                   // 跟随卡牌数量
    var cardBlackInitial: Int? = 0            // 跟随卡牌数量    玩家本次计划初始值
    var cardGreen: Int? = 0               // 增加计划时间卡牌数量
    var cardGreenInitial: Int? = 0        // 增加计划时间卡牌数量    玩家本次计划初始值
    var cardReset: Int? = 0               // 重启卡牌数量
    var cardResetInitial: Int? = 0        // 重启卡牌数量    玩家本次计划初始值
    var planIntervalMin: Int? = 0         // 单次转移时间, 2件套, 最小单位
    var planIntervalMax: Int? = 0         // 单次转移时间, 2件套, 最大单位
    var planInterval: Int? = 0            // 单次转移时间, 转梭哈插件使用，最小单位
    /**
     * copy carries countDown over, but to() does not forward it, so a PlanDetail built from this
     * model has no end time from here.
     */
    var countDown: Long? = 0              // 计划结束时间
    var showCountDown: String? = ""       // 是否显示秒数
    var cardAccumulateFlag: String? = ""  // 跟随卡牌是否支持累加, 该卡倍率超上限, 是否转下一页面累加
    var pumpNum: Int? = 0                 // 最大抽水机数量
    var startDate: Long? = 0              // 计划创建时间
    var diachronic: String? = ""          // 管理员认为的时间差
    var frozenPumpCard: String? = ""      // 是否使用 抽水机冻结 冰封计划
    var changeCard: String? = ""          // 是否使用 卡牌转移
    var restartCard: String? = ""         // 是否使用 重启卡牌
    var hideCountDown: String? = ""       // 是否使用 隐藏计划倒计时
    var changeCountDown: String? = ""     // 是否使用 转移计划时间
    var frozenCountDown: String? = ""     // 是否使用 计划计时器冻结
    var frozenStatus: String? = ""        // 当前是否是冰封状态
    var frozenEndDate: Long? = 0          // 计划冰封结算时间
    /**
     * showType starts at "1", unlike most string fields here, which start empty, and to() passes
     * it on together with showTypeTimes and showTypeRate.
     */
    var showType: String? = "1"           // 计划显示方式1详细 2模糊
    var showTypeTimes: Int? = 0           // 模糊模式  概率1/n, n是倍数, 发送间隔时间区间
    /**
     * copy leaves showTypeTimes and showTypeRate untouched, so after a copy they keep the
     * receiver's own values, while to() still forwards them.
     */
    var showTypeRate: Int? = 0            // 模糊模式  概率1/n, n是倍率, 发送间隔时间概率
    var showWaterLine: String? = "1"      // 是否展示水位线 0隐藏  1展示
    var showProbability: String? = "0"    // 是否展示当前已抽水概率,抽水率 0隐藏  1展示
    var showDetail: String? = "0"         // 是否给与记录详情,抽水率 0隐藏  1展示
    var cardEnd: Int? = 0                 // 计划结算卡牌 1需要放 0无计划卡牌
    var managerLastLoginDate: Long? = 0   // 管理员上次登录时间
    var playerLastLoginDate: Long? = 0    // 玩家上次登录时间
    var temporaryUnlock: String? = ""     // 是否允许临时解锁, 0不允许 1允许
    var unlockRole: String? = ""          // 解锁权限角色, 0需申请 1直接解锁
    var unlockTime: Int? = 0              // 临时解锁时间单位秒
    /**
     * unlockLimitRate and unlockLimitTimes are not assigned by copy, only forwarded by to(), so a
     * copied plan keeps its earlier limits.
     */
    var unlockLimitRate: Int? = 0
    var unlockLimitTimes: Int? = 0
    var status: String? = ""              // 计划状态 1正常 2结束
    var addPumpCard: String? = ""         // 抽水机增加卡牌, 计划为4件套, 该字段为1
    var showPunish: String? = "0"         // 惩罚是否限时 1限时, 0不限时
    var unlockPunish: String? = "0"       // 临时解锁是否惩罚抽水, 0不惩罚, 1惩罚

    var showTimeType: String? = null          //计划显示类型
    var showPlanTime: Boolean = false         // 是否显示计划时间和倒计时
    /**
     * unlockDiachronic is a non-null Int defaulting to 0, whereas diachronicTime below is nullable
     * and starts as null, so code reading the two must treat a missing value differently.
     */
    var unlockDiachronic: Int = 0                        // 解锁时时间差
    var diachronicTime: Int? = null        // 时间差
    var planCodeType: String? = ""        // 兑换码状态 0无 1需要黄色兑换码
    /**
     * changeCardLogShowFlag is non-null and starts at "0", so it always holds a value that copy
     * and to() can pass without a null check.
     */
    var changeCardLogShowFlag: String = "0"     // 记录明细是否展示发卡记录 0关闭 1开启

    var applicantFlag: String? = null           //申请人临时解锁
    var createUser: String? = null           //计划创建人
    var createUserRole: String? = null           //计划创建人角色
    /**
     * copy does not assign planLevel, planShareCode, planUser, codeType or createUser, yet to()
     * forwards all of them, so a copied plan sends the receiver's own older values for these into
     * PlanDetail.
     */
    var planLevel: Int? = null           //计划档位
    var statusCode: String? = null           //计划状态
    var statusCN: String? = null           //计划状态
    var playerForceEndFlag: String? = null           //计划封禁解锁
    /**
     * planLimitTime is a val, so copy cannot assign it and to() sends whatever value it held when
     * the object was created.
     */
    val planLimitTime: Int? = 0           //自由模式 0有天期限  非0 有具体天数期限
    var planShareCode: String? = null           //计划共享码
    var planModel: String? = null           //计划模式 正常模式/自由模式
    var planUser: String? = null
    var exposureFlag: String? = null
    var codeType: String? = null

    /**
     * The yellow, blue, purple, black and reset switches are forwarded by to() but never assigned
     * by copy.
     */
    var cardYellowFlag: String? = null           //卡牌开关
    var cardBlueFlag: String? = null           //卡牌开关
    var cardPurpleFlag: String? = null           //卡牌开关
    var cardBlackFlag: String? = null           //卡牌开关
    var cardResetFlag: String? = null           //卡牌开关
    /**
     * cardCustom1Flag is the only custom-card switch that to() forwards, while copy carries over
     * all five custom switches together with their names, counts and initial values.
     */
    var cardCustom1Flag: String? = null           //卡牌开关
    var cardCustom2Flag: String? = null           //卡牌开关
    var cardCustom3Flag: String? = null           //卡牌开关
    var cardCustom4Flag: String? = null           //卡牌开关
    var cardCustom5Flag: String? = null           //卡牌开关
    var cardCustom1Name: String? = null           //卡牌名字
    var cardCustom1: Int? = null           //卡牌数量
    var cardCustom1Initial: Int? = null           //卡牌数量    玩家本次计划初始值
    var cardCustom2Name: String? = null           //卡牌名字
    var cardCustom2: Int? = null           //卡牌数量
    var cardCustom2Initial: Int? = null           //卡牌数量    玩家本次计划初始值
    var cardCustom3Name: String? = null           //卡牌名字
    var cardCustom3: Int? = null           //卡牌数量
    var cardCustom3Initial: Int? = null           //卡牌数量    玩家本次计划初始值
    var cardCustom4Name: String? = null           //卡牌名字
    var cardCustom4: Int? = null           //卡牌数量
    var cardCustom4Initial: Int? = null           //卡牌数量    玩家本次计划初始值
    var cardCustom5Name: String? = null           //卡牌名字
    var cardCustom5: Int? = null           //卡牌数量
    var cardCustom5Initial: Int? = null           //卡牌数量    玩家本次计划初始值
    var unlockPropFlag: String? = null           //解锁道具开关
    /**
     * copy transfers unlockPropFlag and unlockPropNum, and to() forwards both as adjacent
     * arguments.
     */
    var unlockPropNum: Int? = null           //解锁道具数量

    /**
     * copy assigns this reference, so after a copy both plans share the same BluetoothLock object,
     * and a change made through one is seen through the other; to() does not forward it.
     */
    var userBlt: BluetoothLock? = null//蓝牙配置

    /**
     * Overwrites the receiver's fields from plan in place and returns nothing. Fields it does not
     * assign keep their earlier values, among them createDate, showTypeTimes and unlockLimitRate.
     * The val fields cannot be assigned at all, so the receiver only partly mirrors plan; code
     * that needs a full match must set those fields itself.
     */
    fun copy(plan: BasePlanModel) {
        planId = plan.planId
        planCode = plan.planCode
        managerId = plan.managerId
        managerName = plan.managerName
        managerCode = plan.managerCode
        playerId = plan.playerId
        playerName = plan.playerName
        playerCode = plan.playerCode
        planType = plan.planType
        planUserCode = plan.planUserCode
        propFlag = plan.propFlag
        propNum = plan.propNum
        cardRed = plan.cardRed
        cardRedInitial = plan.cardRedInitial
        cardYellow = plan.cardYellow
        cardYellowInitial = plan.cardYellowInitial
        cardBlue = plan.cardBlue
        cardBlueInitial = plan.cardBlueInitial
        cardPurple = plan.cardPurple
        cardPurpleInitial = plan.cardPurpleInitial
        cardBlack = plan.cardBlack
        cardBlackInitial = plan.cardBlackInitial
        cardGreen = plan.cardGreen
        cardGreenInitial = plan.cardGreenInitial
        cardReset = plan.cardReset
        cardResetInitial = plan.cardResetInitial
        planIntervalMin = plan.planIntervalMin
        planIntervalMax = plan.planIntervalMax
        planInterval = plan.planInterval
        countDown = plan.countDown
        showCountDown = plan.showCountDown
        cardAccumulateFlag = plan.cardAccumulateFlag
        pumpNum = plan.pumpNum
        startDate = plan.startDate
        diachronic = plan.diachronic
        frozenPumpCard = plan.frozenPumpCard
        changeCard = plan.changeCard
        restartCard = plan.restartCard
        hideCountDown = plan.hideCountDown
        changeCountDown = plan.changeCountDown
        frozenCountDown = plan.frozenCountDown
        frozenStatus = plan.frozenStatus
        frozenEndDate = plan.frozenEndDate
        showType = plan.showType
        showWaterLine = plan.showWaterLine
        showProbability = plan.showProbability
        showDetail = plan.showDetail
        cardEnd = plan.cardEnd
        managerLastLoginDate = plan.managerLastLoginDate
        playerLastLoginDate = plan.playerLastLoginDate
        temporaryUnlock = plan.temporaryUnlock
        unlockRole = plan.unlockRole
        unlockTime = plan.unlockTime
        status = plan.status
        addPumpCard = plan.addPumpCard
        showPunish = plan.showPunish
        unlockPunish = plan.unlockPunish
        unlockDiachronic = plan.unlockDiachronic
        planCodeType = plan.planCodeType
        changeCardLogShowFlag = plan.changeCardLogShowFlag
        userBlt = plan.userBlt
        showTimeType = plan.showTimeType
        showPlanTime = plan.showPlanTime
        diachronicTime = plan.diachronicTime
        cardCustom1Name = plan.cardCustom1Name
        cardCustom1 = plan.cardCustom1
        cardCustom1Initial = plan.cardCustom1Initial
        cardCustom2Name = plan.cardCustom2Name
        cardCustom2 = plan.cardCustom2
        cardCustom2Initial = plan.cardCustom2Initial
        cardCustom3Name = plan.cardCustom3Name
        cardCustom3 = plan.cardCustom3
        cardCustom3Initial = plan.cardCustom3Initial
        cardCustom4Name = plan.cardCustom4Name
        cardCustom4 = plan.cardCustom4
        cardCustom4Initial = plan.cardCustom4Initial
        cardCustom5Name = plan.cardCustom5Name
        cardCustom5 = plan.cardCustom5
        cardCustom5Initial = plan.cardCustom5Initial
        unlockPropFlag = plan.unlockPropFlag
        unlockPropNum = plan.unlockPropNum
        cardCustom1Flag = plan.cardCustom1Flag
        cardCustom2Flag = plan.cardCustom2Flag
        cardCustom3Flag = plan.cardCustom3Flag
        cardCustom4Flag = plan.cardCustom4Flag
        cardCustom5Flag = plan.cardCustom5Flag
        playerForceEndFlag = plan.playerForceEndFlag
        statusCode = plan.statusCode
        statusCN = plan.statusCN
        planModel = plan.planModel
        createUserRole = plan.createUserRole
        exposureFlag = plan.exposureFlag
        applicantFlag = plan.applicantFlag
    }

    // 无计划类型时按类型1处理
    override fun getFragmentType(): Int {
        // A null, blank or non-numeric planType (including the empty-string default on the field)
        // falls back to 1. Otherwise it is read as an integer, e.g. "3" gives 3.
        return planType?.toIntOrNull() ?:
        1
    }

    /**
     * createDate sits below the methods but is still a normal field, and to() forwards it next to
     * createUser and createUserRole, while copy skips it.
     */
    var createDate: Long? = 0            // 计划当前操作时间
    /**
     * safeLock and planLimitTimeFlag are vals set to null here, so no code in this class can give
     * them another value before to() passes them on.
     */
    val safeLock: String? = null // 是否安全锁
    val planLimitTimeFlag: String? = null // 自由模式天限时标识

    // 注意修改!!!!!!!----PlanDetail
    fun to(): PlanDetail {
        // Every argument is matched by position, so adding, removing or reordering a parameter of
        // PlanDetail shifts all later values into the wrong slots with no error whenever the types
        // still fit. The hard-coded 0 and every null fill slots this model has no data for, and
        // fields such as the card counts, frozenStatus, frozenEndDate and showWaterLine are not
        // passed at all.
        return PlanDetail(
            planId,planCode,planShareCode, planUser, planUserCode, codeType,planType, propFlag,propNum,planLevel,
            showCountDown,null,
            startDate,null, null, null, null, cardYellowFlag, null, null, null, null,
            null, null, null, cardBlueFlag, null, null, null, null, null,
            null, null, cardPurpleFlag, null, null, null, null, cardBlackFlag, null,
            null, null, null, null, null, null, null, cardResetFlag,
            null, null, null, null, cardCustom1Flag, null,
            null, null, null, null, null, null, null, null, null,
            null, null, null, null, null, null, null, null, null, null,
            null, null, null, null, null, null, null, null, null,
            null, null, null, null, null, planIntervalMin, planIntervalMax,
            planInterval,
            null, null, null, null, null, null, null, null, null, null,
            showType,
            showTypeTimes, showTypeRate, showPunish,
            frozenPumpCard, changeCard, restartCard, addPumpCard, hideCountDown,
            changeCountDown,
            frozenCountDown, changeCardLogShowFlag, temporaryUnlock, unlockRole, unlockTime, null, null,
            null,
            unlockLimitRate, unlockLimitTimes, unlockPunish, unlockPropFlag, unlockPropNum, null, null,
            null,
            null, null, status,
            createUser, createUserRole, createDate, null, null, playerId, playerCode,
            playerName,
            playerLastLoginDate, managerId, managerCode, managerName, managerLastLoginDate,
            playerForceEndFlag, 0, null, null, null, safeLock, planModel, planLimitTime, planLimitTimeFlag, null,
            null

        )
    }

}
