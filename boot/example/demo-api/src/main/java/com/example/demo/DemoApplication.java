/*
 * Prints one fixed line to standard output and then exits.
 */
package com.example.demo;

public class DemoApplication {

    public static void main(String[] args) {
        System.out.println("started without a registry");
    }
}
