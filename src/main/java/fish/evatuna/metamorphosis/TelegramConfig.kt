/*
 * Holds a Telegram bot value, chat id and the users to alert; toString prints all three.
 */
package fish.evatuna.metamorphosis

data class TelegramConfig(
        val bot: String,
        val chat_id: Long,
        val alertUsers: List<String>
) {
    override fun toString(): String {
        return "bot: $bot, chat_id: $chat_id, alert_users: $alertUsers"
    }
}
