// Static game tables: stages, enemy waves, item drops, enemy stats, star scores and boss paths.
// Indices 0-5 are the story worlds (commented as world 1-6), 6 endless (its last stage loops), 7 the tutorial.
// The last stage of a story world's last level is the boss (Encounter); LevelManager2 gives it 5 s.
// World units are 1/1024 pixel and dt is in ms, so a speed of 14 is 14 units/ms, about 14 pixels/s.
public final class LevelData {

    // stageTimes[world][level][stage] = {stage ms, mean spawn interval ms, spawn jitter ms}
    public static final int[][][][] stageTimes = {
        {   // world 1
            {{18000, 2600, 1300}, {19000, 2500, 1200}, {20000, 2500, 1200}},
            {{18500, 2500, 1200}, {19500, 2400, 1200}, {20500, 2400, 1200}},
            {{19000, 2400, 1200}, {20000, 2400, 1200}, {21000, 2300, 1100}},
            {{19500, 2300, 1100}, {20500, 2300, 1100}, {5000, 2000, 1000}},   // last stage: boss
        },
        {   // world 2
            {{19500, 2400, 1200}, {20500, 2300, 1100}, {21500, 2300, 1100}},
            {{20000, 2300, 1100}, {21000, 2200, 1100}, {22000, 2200, 1100}},
            {{20500, 2200, 1100}, {21500, 2200, 1100}, {22500, 2100, 1000}},
            {{21000, 2200, 1100}, {22000, 2100, 1000}, {5000, 2000, 1000}},   // last stage: boss
        },
        {   // world 3
            {{21000, 2200, 1100}, {22000, 2100, 1000}, {23000, 2100, 1000}},
            {{21500, 2100, 1000}, {22500, 2100, 1000}, {23500, 2000, 1000}},
            {{22000, 2000, 1000}, {23000, 2000, 1000}, {24000, 1900, 900}},
            {{22500, 2000, 1000}, {23500, 1900, 900}, {5000, 2000, 1000}},   // last stage: boss
        },
        {   // world 4
            {{22500, 2000, 1000}, {23500, 1900, 900}, {24500, 1900, 900}},
            {{23000, 1900, 900}, {24000, 1900, 900}, {25000, 1800, 900}},
            {{23500, 1800, 900}, {24500, 1800, 900}, {25500, 1700, 800}},
            {{24000, 1800, 900}, {25000, 1700, 800}, {5000, 2000, 1000}},   // last stage: boss
        },
        {   // world 5
            {{24000, 1800, 900}, {25000, 1700, 800}, {26000, 1700, 800}},
            {{24500, 1700, 800}, {25500, 1700, 800}, {26500, 1600, 800}},
            {{25000, 1700, 800}, {26000, 1600, 800}, {27000, 1600, 800}},
            {{25500, 1600, 800}, {26500, 1500, 700}, {5000, 2000, 1000}},   // last stage: boss
        },
        {   // world 6
            {{25500, 1600, 800}, {26500, 1600, 800}, {27500, 1500, 700}},
            {{26000, 1500, 700}, {27000, 1500, 700}, {28000, 1400, 700}},
            {{26500, 1500, 700}, {27500, 1400, 700}, {28500, 1400, 700}},
            {{27000, 1400, 700}, {28000, 1300, 600}, {5000, 2000, 1000}},   // last stage: boss
        },
        {   // endless
            {{20000, 2400, 1200}, {20000, 2200, 1000}, {22000, 2000, 1000}, {22000, 1800, 900}, {25000, 1600, 800}},
        },
        {   // tutorial (Dialog drives the spawns)
            {{20000, 2500, 1200}, {20000, 2500, 1200}},
        },
    };

    // spawnRates[world][level][stage] = weights of enemy types 0-9: 0 plain, 1 rope climber, 2 and 3 shielded 0 and 1,
    // 4 fast, 5 and 6 aimed shooters, 7 upward shooter, 8 sideways drifter, 9 sideways bomber
    public static final int[][][][] spawnRates = {
        {   // world 1
            {{10, 0, 0, 0, 0, 0, 0, 0, 0, 0},
             {8, 0, 2, 0, 0, 0, 0, 0, 0, 0},
             {7, 0, 3, 0, 0, 0, 0, 0, 0, 0}},
            {{7, 3, 0, 0, 0, 0, 0, 0, 0, 0},
             {6, 3, 1, 0, 0, 0, 0, 0, 0, 0},
             {5, 3, 2, 0, 0, 0, 0, 0, 0, 0}},
            {{5, 3, 2, 0, 0, 0, 0, 0, 0, 0},
             {5, 2, 2, 0, 1, 0, 0, 0, 0, 0},
             {4, 2, 2, 0, 2, 0, 0, 0, 0, 0}},
            {{4, 2, 2, 0, 2, 0, 0, 0, 0, 0},
             {3, 3, 2, 0, 2, 0, 0, 0, 0, 0},
             {1, 0, 0, 0, 0, 0, 0, 0, 0, 0}},   // boss stage
        },
        {   // world 2
            {{5, 3, 1, 1, 0, 0, 0, 0, 0, 0},
             {4, 3, 2, 1, 0, 0, 0, 0, 0, 0},
             {4, 2, 2, 2, 0, 0, 0, 0, 0, 0}},
            {{4, 2, 2, 1, 1, 0, 0, 0, 0, 0},
             {3, 2, 2, 2, 1, 0, 0, 0, 0, 0},
             {3, 2, 2, 1, 2, 0, 0, 0, 0, 0}},
            {{3, 2, 2, 2, 1, 0, 0, 0, 0, 0},
             {3, 2, 1, 2, 2, 0, 0, 0, 0, 0},
             {2, 2, 2, 2, 2, 0, 0, 0, 0, 0}},
            {{3, 2, 2, 1, 2, 0, 0, 0, 0, 0},
             {2, 2, 2, 2, 2, 0, 0, 0, 0, 0},
             {1, 0, 0, 0, 0, 0, 0, 0, 0, 0}},   // boss stage
        },
        {   // world 3
            {{5, 2, 2, 0, 0, 1, 0, 0, 0, 0},
             {4, 2, 2, 1, 0, 1, 0, 0, 0, 0},
             {4, 2, 1, 1, 0, 2, 0, 0, 0, 0}},
            {{4, 2, 1, 1, 1, 1, 0, 0, 0, 0},
             {3, 2, 2, 1, 1, 1, 0, 0, 0, 0},
             {3, 1, 2, 1, 1, 2, 0, 0, 0, 0}},
            {{3, 2, 1, 1, 1, 2, 0, 0, 0, 0},
             {3, 1, 2, 1, 1, 2, 0, 0, 0, 0},
             {2, 2, 1, 1, 2, 2, 0, 0, 0, 0}},
            {{3, 1, 2, 1, 1, 2, 0, 0, 0, 0},
             {2, 2, 1, 1, 2, 2, 0, 0, 0, 0},
             {1, 0, 0, 0, 0, 0, 0, 0, 0, 0}},   // boss stage
        },
        {   // world 4
            {{4, 2, 1, 1, 0, 1, 0, 0, 1, 0},
             {3, 2, 1, 1, 1, 1, 0, 0, 1, 0},
             {3, 1, 1, 1, 1, 1, 0, 0, 2, 0}},
            {{3, 2, 1, 1, 1, 1, 1, 0, 1, 0},
             {3, 1, 1, 1, 1, 1, 1, 0, 1, 0},
             {2, 1, 1, 1, 1, 1, 1, 0, 2, 0}},
            {{3, 1, 1, 1, 1, 1, 1, 0, 1, 0},
             {2, 1, 1, 1, 1, 1, 2, 0, 1, 0},
             {2, 1, 1, 1, 1, 1, 1, 0, 2, 0}},
            {{2, 1, 1, 1, 1, 1, 1, 0, 2, 0},
             {2, 1, 1, 1, 1, 2, 1, 0, 1, 0},
             {1, 0, 0, 0, 0, 0, 0, 0, 0, 0}},   // boss stage
        },
        {   // world 5
            {{3, 1, 1, 1, 1, 1, 1, 1, 1, 0},
             {3, 1, 1, 1, 1, 1, 0, 1, 1, 0},
             {2, 1, 1, 1, 1, 1, 1, 2, 1, 0}},
            {{3, 1, 1, 1, 1, 1, 1, 1, 0, 1},
             {2, 1, 1, 1, 1, 1, 1, 1, 1, 1},
             {2, 1, 1, 1, 1, 0, 1, 1, 1, 1}},
            {{2, 1, 1, 1, 1, 1, 1, 1, 1, 1},
             {2, 1, 1, 1, 1, 1, 1, 1, 1, 1},
             {1, 1, 1, 1, 2, 1, 1, 1, 1, 1}},
            {{2, 1, 1, 1, 1, 1, 1, 1, 1, 1},
             {1, 1, 1, 1, 1, 1, 1, 1, 1, 1},
             {1, 0, 0, 0, 0, 0, 0, 0, 0, 0}},   // boss stage
        },
        {   // world 6
            {{2, 1, 1, 1, 1, 1, 1, 1, 1, 1},
             {2, 1, 1, 1, 1, 1, 1, 1, 1, 1},
             {1, 1, 1, 1, 1, 1, 1, 1, 1, 1}},
            {{2, 1, 1, 1, 1, 1, 1, 1, 1, 1},
             {1, 1, 1, 1, 2, 1, 1, 1, 1, 1},
             {1, 1, 1, 1, 1, 1, 1, 1, 1, 1}},
            {{1, 1, 1, 1, 1, 1, 1, 1, 1, 1},
             {1, 1, 1, 1, 2, 1, 1, 1, 1, 1},
             {1, 1, 1, 1, 1, 1, 1, 1, 1, 2}},
            {{1, 1, 1, 1, 1, 1, 1, 1, 1, 1},
             {1, 1, 1, 1, 2, 1, 1, 1, 1, 2},
             {1, 0, 0, 0, 0, 0, 0, 0, 0, 0}},   // boss stage
        },
        {   // endless
            {{8, 0, 2, 0, 0, 0, 0, 0, 0, 0},
             {5, 3, 1, 1, 0, 0, 0, 0, 0, 0},
             {4, 2, 1, 1, 2, 1, 0, 0, 0, 0},
             {3, 1, 1, 1, 1, 1, 1, 0, 1, 0},
             {2, 1, 1, 1, 1, 1, 1, 1, 1, 1}},   // loops
        },
        {   // tutorial
            {{10, 0, 0, 0, 0, 0, 0, 0, 0, 0},
             {5, 5, 0, 0, 0, 0, 0, 0, 0, 0}},
        },
    };

    // item ids dropped after a three-enemy chain: 0 none, 1-3 special shot, 4 rapid fire, 5 freeze enemies,
    // 6 bomb, 7 unfreeze, 8 speed boost, 9 shield, 10 extra life
    public static final int[] typeIds = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10};

    // drop chances in %, indexed like typeIds
    private static final int[] ITEMS_FEW  = {25, 15, 10, 0, 20, 10, 0, 0, 10, 0, 10};
    private static final int[] ITEMS_MORE = {15, 10, 10, 10, 15, 10, 10, 0, 5, 5, 10};
    private static final int[] ITEMS_ALL  = {10, 10, 10, 10, 10, 10, 10, 5, 10, 5, 10};
    // the tutorial's second stage teaches the extra life (a life was just lost there)
    private static final int[] ITEMS_LIFE = {1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 99};

    // typeWeights[world][level][stage] = drop chances of the items in typeIds
    public static final int[][][][] typeWeights = {
        {{ITEMS_FEW, ITEMS_FEW, ITEMS_FEW}, {ITEMS_FEW, ITEMS_FEW, ITEMS_FEW},   // world 1
         {ITEMS_FEW, ITEMS_FEW, ITEMS_FEW}, {ITEMS_FEW, ITEMS_FEW, ITEMS_FEW}},
        {{ITEMS_MORE, ITEMS_MORE, ITEMS_MORE}, {ITEMS_MORE, ITEMS_MORE, ITEMS_MORE},   // world 2
         {ITEMS_MORE, ITEMS_MORE, ITEMS_MORE}, {ITEMS_MORE, ITEMS_MORE, ITEMS_MORE}},
        {{ITEMS_MORE, ITEMS_MORE, ITEMS_MORE}, {ITEMS_MORE, ITEMS_MORE, ITEMS_MORE},   // world 3
         {ITEMS_MORE, ITEMS_MORE, ITEMS_MORE}, {ITEMS_MORE, ITEMS_MORE, ITEMS_MORE}},
        {{ITEMS_ALL, ITEMS_ALL, ITEMS_ALL}, {ITEMS_ALL, ITEMS_ALL, ITEMS_ALL},   // world 4
         {ITEMS_ALL, ITEMS_ALL, ITEMS_ALL}, {ITEMS_ALL, ITEMS_ALL, ITEMS_ALL}},
        {{ITEMS_ALL, ITEMS_ALL, ITEMS_ALL}, {ITEMS_ALL, ITEMS_ALL, ITEMS_ALL},   // world 5
         {ITEMS_ALL, ITEMS_ALL, ITEMS_ALL}, {ITEMS_ALL, ITEMS_ALL, ITEMS_ALL}},
        {{ITEMS_ALL, ITEMS_ALL, ITEMS_ALL}, {ITEMS_ALL, ITEMS_ALL, ITEMS_ALL},   // world 6
         {ITEMS_ALL, ITEMS_ALL, ITEMS_ALL}, {ITEMS_ALL, ITEMS_ALL, ITEMS_ALL}},
        {{ITEMS_ALL, ITEMS_ALL, ITEMS_ALL, ITEMS_ALL, ITEMS_ALL}},   // endless
        {{ITEMS_FEW, ITEMS_LIFE}},   // tutorial
    };

    // enemyStats[type] = {points, rise speed, knock-back speed, fire delay ms, extra random delay ms,
    //                     sideways speed, fall speed}; speeds in world units per ms
    public static final int[][] enemyStats = {
        {10, 14, 150, 0, 0, 0, 60},
        {15, 16, 150, 0, 0, 0, 60},
        {10, 14, 150, 0, 0, 0, 60},   // becomes type 0 with a shield
        {15, 16, 150, 0, 0, 0, 60},   // becomes type 1 with a shield
        {20, 22, 150, 0, 0, 0, 60},
        {25, 12, 150, 3000, 2000, 0, 60},
        {30, 12, 150, 2500, 2000, 0, 60},
        {30, 10, 150, 3500, 1500, 0, 60},
        {25, 9, 150, 0, 0, 40, 60},
        {40, 8, 150, 3000, 1000, 32, 60},
    };

    // shotParams[shot] = {ms to cross the view height}: shots of types 5, 6, 7 and 9's bombs
    public static final int[][] shotParams = {{3000}, {2500}, {2000}, {3500}};

    // levelParams[world][level] = {unused, score for 2 stars, score for 3 stars, level type (6, 7 weather),
    //                              HUD variant 0-5}
    public static final int[][][] levelParams = {
        {{0, 120, 190, 0, 0}, {0, 160, 250, 0, 0}, {0, 180, 280, 0, 0}, {0, 140, 220, 0, 0}},
        {{0, 180, 280, 0, 1}, {0, 200, 320, 0, 1}, {0, 230, 360, 6, 1}, {0, 170, 270, 0, 1}},
        {{0, 230, 360, 0, 2}, {0, 260, 410, 7, 2}, {0, 310, 480, 0, 2}, {0, 230, 360, 0, 2}},
        {{0, 320, 500, 0, 3}, {0, 380, 590, 0, 3}, {0, 420, 660, 6, 3}, {0, 310, 480, 0, 3}},
        {{0, 450, 700, 7, 4}, {0, 520, 810, 0, 4}, {0, 570, 880, 0, 4}, {0, 410, 640, 6, 4}},
        {{0, 600, 940, 0, 5}, {0, 660, 1020, 7, 5}, {0, 730, 1120, 6, 5}, {0, 540, 830, 0, 5}},
        {{0, 0, 0, 0, 0}},   // endless
        {{0, 0, 0, 0, 0}},   // tutorial
    };

    // boss paths as x%, y% pairs of the view (x of the width left beside the boss); the boss moves from pair to pair
    // pathA (walker): rises in steps, reaching the last pair costs a life and it starts again at the bottom
    public static final int[] pathA = {10, 80, 35, 80, 35, 74, 65, 74, 65, 68, 90, 68, 90, 62, 55, 62, 55, 56,
            15, 56, 15, 50, 45, 50, 45, 44, 75, 44, 75, 38};
    // pathB (flyer): slow sideways passes at several depths, firing at the player
    public static final int[] pathB = {10, 55, 90, 55, 90, 68, 20, 68, 20, 45, 80, 45, 80, 62, 10, 62};
    // pathC (diver): also the points it jumps to at random
    public static final int[] pathC = {15, 45, 50, 62, 85, 45, 70, 60, 30, 60, 50, 40};
}
