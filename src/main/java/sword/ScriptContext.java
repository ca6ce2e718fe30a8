package sword;

class ScriptContext {
    int page;
    int frame;
    int lastPage;
    int lastFrame;

    short pc;
    short flags;
    short wait;

    short operandA;
    short operandB;
    short operandC;
    short operandD;
    short operandE;
    short operandF;

    short tmp1;
    short tmp2;

    short speed;

    byte[] code;

    public static final short STEP = 1;
}
