public class Example { public static void main(String[] a) {} }
