/*
 * Maps each string key to a Chinese and English pair and picks one side by language code. The
 * screens call it through a short lookup function built from the chosen UI language.
 */
package com.example.ui

/**
 * The app's own string table: every message and label in Chinese ("zh") and English ("en"). Any
 * other language reads English; an unknown key reads as the key itself.
 */
object AppLocales {
    /**
     * Each value is a (Chinese, English) pair. The screens also build some keys at run time from
     * codes, such as "theme_" or "style_" followed by a code, so renaming a key here without
     * matching those codes makes the label show as the raw key. In mapOf, a repeated key keeps
     * only its last pair, so adding a key that already exists silently replaces the earlier text.
     * Values such as "login_failed" end with a colon and a space, ready for a detail to be
     * appended.
     */
    private val strings: Map<String, Pair<String, String>> = mapOf(
        // Messages
        "audio_deleted" to ("录音文件已被删除" to "The audio file has been deleted"),
        "duration_short" to ("录音时间太短，请至少录制 1 秒" to "Recording too short: record at least 1 second"),
        "empty_transcript" to ("没有可重新整理的转录文本或录音" to "No transcript or audio to regenerate from"),
        "login_failed" to ("登录失败：" to "Login failed: "),
        "login_failed_msg" to ("账号或密码错误" to "Wrong email or password"),
        "network_timeout" to ("网络超时，请稍后重试" to "Network timeout, please try again"),
        "no_mic" to ("无法启动麦克风" to "The microphone could not be started"),
        "playback_failed" to ("播放失败：" to "Playback failed: "),
        "please_login" to ("请先登录您的账号" to "Please log in first"),
        "quota_exhausted" to ("试用时长已用完，请升级 VIP" to "No trial minutes left: upgrade to VIP"),
        "regen_failed" to ("重新整理失败：" to "Regeneration failed: "),
        "register_failed" to ("注册失败：" to "Registration failed: "),
        "sync_failed" to ("状态同步失败" to "Status sync failed"),
        "sync_success_free" to ("同步成功：免费用户" to "Synced: free account"),
        "sync_success_vip" to ("同步成功：VIP 会员" to "Synced: VIP member"),
        "timeout" to ("连接超时" to "connection timed out"),
        "vip_limit" to ("已达到 VIP 最长 30 分钟录音限制！" to "VIP recording limit of 30 minutes reached!"),
        "save_failed" to ("录音保存失败" to "The recording could not be saved"),
        // Labels
        "tab_notes" to ("笔记" to "Notes"),
        "tab_account" to ("账号" to "Account"),
        "tab_settings" to ("设置" to "Settings"),
        "tab_feedback" to ("反馈" to "Feedback"),
        "search" to ("搜索笔记" to "Search notes"),
        "record" to ("录音" to "Record"),
        "pause" to ("暂停" to "Pause"),
        "resume" to ("继续" to "Resume"),
        "stop" to ("停止" to "Stop"),
        "cancel" to ("取消" to "Cancel"),
        "import_audio" to ("导入音频" to "Import audio"),
        "import_text" to ("导入文本" to "Import text"),
        "paste_text" to ("粘贴文本" to "Paste text"),
        "combine" to ("合并所选" to "Combine"),
        "ok" to ("确定" to "OK"),
        "back" to ("返回" to "Back"),
        "save" to ("保存" to "Save"),
        "delete" to ("删除" to "Delete"),
        "edit" to ("编辑" to "Edit"),
        "keep" to ("收藏" to "Keep"),
        "kept" to ("已收藏" to "Kept"),
        "play" to ("播放" to "Play"),
        "title" to ("标题" to "Title"),
        "note" to ("笔记内容" to "Note"),
        "transcript" to ("转录文本" to "Transcript"),
        "regenerate" to ("重新整理" to "Regenerate"),
        "style" to ("风格" to "Style"),
        "input_language" to ("输入语言" to "Input language"),
        "output_language" to ("输出语言" to "Output language"),
        "email" to ("邮箱" to "Email"),
        "password" to ("密码" to "Password"),
        "referral" to ("推荐人邮箱" to "Referral email"),
        "register" to ("注册" to "Register"),
        "login" to ("登录" to "Log in"),
        "logout" to ("退出登录" to "Log out"),
        "refresh" to ("刷新状态" to "Refresh"),
        "vip" to ("VIP 会员" to "VIP"),
        "free" to ("免费用户" to "Free"),
        "expires" to ("到期" to "Expires"),
        "trial_minutes" to ("剩余试用分钟" to "Trial minutes left"),
        "theme" to ("主题" to "Theme"),
        "theme_system" to ("跟随系统" to "System"),
        "theme_light" to ("浅色" to "Light"),
        "theme_dark" to ("深色" to "Dark"),
        "ui_language" to ("界面语言" to "UI language"),
        "server_url" to ("服务器地址" to "Server URL"),
        "custom_styles" to ("自定义风格" to "Custom styles"),
        "add" to ("添加" to "Add"),
        "name" to ("名称" to "Name"),
        "prompt" to ("提示词" to "Prompt"),
        "feedback_content" to ("反馈内容" to "Your feedback"),
        "contact" to ("联系方式" to "Contact"),
        "send" to ("发送" to "Send"),
        "dismiss" to ("关闭" to "Dismiss"),
        "style_standard" to ("标准笔记" to "Standard"),
        "style_summary" to ("精简摘要" to "Summary"),
        "style_journal" to ("日记" to "Journal"),
        "style_list" to ("要点列表" to "List"),
        "style_email" to ("邮件" to "Email draft")
    )

    /**
     * A single map read, so it can be called on every recomposition. Example: getString("save",
     * "zh") returns the first element of the pair, getString("save", "fr") falls through to
     * "Save", and getString("nope", "en") returns "nope".
     */
    fun getString(key: String, lang: String): String {
        // A missing key comes back unchanged, so a typo shows on screen instead of throwing.
        val pair = strings[key] ?: return key
        // Only the exact code "zh" selects Chinese. "zht", "ZH" and "zh-CN" all read English.
        return if (lang == "zh") pair.first else pair.second
    }
}
