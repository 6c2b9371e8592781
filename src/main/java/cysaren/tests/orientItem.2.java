package cysaren.tests;

class orientItem
{
   public int num_orients;
   public int[] orient_list;
   public boolean free;

   public orientItem(int count, int width, int[] list)
   {

      int orient_count = 0;
   num_orients = count;
   free = true;
   orient_list = new int[count * 4];
   // Reads count*8 values as count*4 (x, y) pairs, so list needs at least count*8 entries.
   for (int i = 0; i < count * 8; i++, i++) {
      orient_list[orient_count] = list[i] + list[i + 1] * (width + 1);
      orient_count++;
      }
   }

}
