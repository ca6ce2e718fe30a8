package sword;

class Segment {
    public int length;
    public int startIndex;
    public int endIndex;
    Actor from;
    Actor to;
}
