package com.torvotra.instantprint.data.model

/**
 * Every property has a default, so User() is valid. equals, hashCode and copy cover every field,
 * password included. Only the two dates, nickname, avatar and service WeChat may be null.
 */
data class User(
    val id: String = "",              // 用户ID
    val username: String = "",        // 用户名
    val account: String = "",         // 账号
    val phone: String = "",           // 手机号
    val password: String = "",        // 密码
    val androidId: String = "",       // Android ID
    val uuid: String = "",            // UUID
    val androidMacCode: String = "",  // Android MAC 代码
    val memberType: MemberType = MemberType.REGULAR,  // 会员类型
    val expiryDate: Long? = null,     // 到期时间
    val rechargeDate: Long? = null,   // 充值日期
    val customNickname: String? = null, // 自定义别名
    val avatarPath: String? = null,     // 头像路径
    val customerServiceWechat: String? = null, // 客服微信
    val remark: String = "",          // 备注
    val version: String = "",         // 版本号
    val deviceInfo: String = "",      // 机型信息
    val customerWechat: String = "", // 客户微信号
    val serialNumber: String = "",    // 序列号
    val realNameVerified: Boolean = false // 实名认证状态
)
