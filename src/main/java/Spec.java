/**
 * Plain data record; the constructor ignores its Battle argument.
 */
final class Spec
{
   Spec(Battle battle)
   {
   }

   byte type;
   byte x;
   byte y;
   byte z;
   int value;
}
