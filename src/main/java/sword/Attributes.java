/*
 * Plain record of one character's stats, level, experience, gold and Actor.
 */
package sword;

class Attributes {
    byte strength;
    byte agility;
    byte vitality;
    byte spirit;

    byte luck;
    byte armor;
    byte magicResist;

    Actor unit;

    byte level;
    int exp;
    int gold;
}
