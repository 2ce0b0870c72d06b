package net.obralix.modules.test;

import com.dorbeno.api.Msg;

/**
 * The message the receiver self-test module takes and answers.
 */
public class TestMsg extends Msg {
    public String value;

    public TestMsg(String value) {
        this.value = value;
    }

    /**
     * Leaves value null.
     */
    public TestMsg() {
    }
}
