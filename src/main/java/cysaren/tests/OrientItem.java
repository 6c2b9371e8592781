package cysaren.tests;

class OrientItem {
    public int num_orients;
    /* Entry k is list[2k] + list[2k+1] * (width + 1) */
    public int[] orient_list;
    public boolean free; /* true iff the item may be oriented freely */

    public OrientItem(int count, int width, int[] list) {
        int orient_count = 0;
        num_orients = count;
        free = true;
        // count*4 entries are filled, one for each pair read from list, so list needs at least
        // count*8 elements.
        orient_list = new int[count * 4];
        for (int i = 0; i < count * 8; i++, i++) {
            // With width 3, list[0]=2 and list[1]=1 give 2 + 1*4 = 6.
            orient_list[orient_count] = list[i] + list[i + 1] * (width + 1);
            orient_count++;
        }
    }
}
