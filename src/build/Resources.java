public class Resources { public static void main(String[] a) {} }
