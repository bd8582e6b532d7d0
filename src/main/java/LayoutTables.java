/**
 * Constant integer tables shared by any class that implements the interface, since interface
 * fields are implicitly public, static and final. Each one-dimensional array holds a single pair
 * of values, and each two-dimensional array holds rows of two values. Most tables come as a small
 * and a large variant with the same row count: two button positions, six level slots, three bonus
 * positions, five menu frames and four badge positions, and TABLE_E and TABLE_J both have four
 * rows. Code that indexes one variant by row can use the same index in the other.
 */
public interface LayoutTables
{
    static final int STEP_A[] = { 63, 33 };
    static final int smallBonusPointer[] = { 184, 81 };
    static final int STEP_C[] = { 41, 0 };
    static final int smallLayout[] = { 120, 229 };
    static final int STEP_E[] = { 103, 3 };
    static final int largeBonusPointer[] = { 225, 42 };
    static final int STEP_G[] = { 81, -30 };
    static final int largeLayout[] = { 160, 200 };


    static final int smallButtonPositions[][] = {

        {41, 73},
        {174, 199}

    };
    static final int smallLevelSlots[][] = {

        {15, 48},
        {137, 201},
        {189, 170},
        {150, 92},
        {112, 122},
        {123, 161}

    };
    static final int smallBonusPositions[][] = {
        {194, 42},
        {53, 71},
        {22, 116}
    };

    static final int smallMenuFrames[][] = {
        {77, 230},
        {5, 126},
        {78, 145},
        {142, 203},
        {87, 75}
    };

    static final int TABLE_E[][] = {
        {118, 198},
        {183, 163},
        {144, 84},
        {105, 115}
    };
    static final int largeButtonPositions[][] = {
        {80, 10},
        {213, 135}
    };
    static final int largeLevelSlots[][] = {
        {13, 45},
        {179, 166},
        {251, 122},
        {217, 40},
        {160, 83},
        {175, 130}
    };
    static final int largeBonusPositions[][] = {
        {235, 25},
        {95, 56},
        {62, 100}
    };
    static final int largeMenuFrames[][] = {
        {91, 163},
        {47, 78},
        {120, 99},
        {186, 155},
        {130, 28}
    };
    static final int TABLE_J[][] = {
        {172, 159},
        {245, 114},
        {211, 32},
        {153, 75}
    };

    static final int smallBadgePositions[][] = {
        {115, 211},
        {210, 270},
        {173, 150},
        {139, 71}
    };

    static final int largeBadgePositions[][] = {
        {154, 147},
        {261, 190},
        {217, 81},
        {177, 27}
    };
    static final int SIZE_A[] = { 160, 240 };
    static final int SIZE_B[] = { 260, 200 };
    static final int bubblePointer[] = { 180, 240 };
    static final int SIZE_D[] = { 265, 170 };
}
