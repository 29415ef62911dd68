// Example caller of mxd.bot: sends its arguments (content, then an optional group id).

public class SendGroupMessage {

    public static void main(String[] args) {
        // The array becomes the varargs: content first, then an optional group id.
        mxd.bot.sendGroupMessage(args);
    }
}
