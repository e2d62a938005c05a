// Stand-in for the JSR-184 renderer (javax.microedition.m3g): holds values, draws nothing.
package javax.microedition.m3g;

public class World extends Group
{
}
