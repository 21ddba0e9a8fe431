/*
 * Groups per-week values for weeks numbered 1 to 4. Each week has five int fields suffixed os, sb,
 * sa, fc and dd plus an int Ds value, and only week 4 also has a double distance. It is a plain
 * bean: each getter returns what its setter stored, nothing is derived from other fields, and
 * every field reads 0 until set.
 */
package com.torvera.beaconapp.sdk.model;

public class DrivingScoreModel {

    private int week4dd;
    private int week4fc;
    private int week4sa;
    private int week4sb;
    private int week4os;
    /**
     * Weeks 1 to 3 have no distance field, so week4Distance is the only distance this model can
     * carry.
     */
    private double week4Distance;

    public double getWeek4Distance() {
        return week4Distance;
    }

    public void setWeek4Distance(double week4Distance) {
        this.week4Distance = week4Distance;
    }

    /**
     * Week 3 uses the same five suffixes as week 4. The fields for weeks 2 and 1 are declared
     * further down, after the accessors, which Java allows without changing behaviour.
     */
    private int week3os;
    private int week3sb;
    private int week3sa;
    private int week3fc;
    private int week3dd;

    public int getWeek3os() {
        return week3os;
    }

    public void setWeek3os(int week3os) {
        this.week3os = week3os;
    }

    public int getWeek3sb() {
        return week3sb;
    }

    public void setWeek3sb(int week3sb) {
        this.week3sb = week3sb;
    }

    public int getWeek3sa() {
        return week3sa;
    }

    public void setWeek3sa(int week3sa) {
        this.week3sa = week3sa;
    }

    public int getWeek3fc() {
        return week3fc;
    }

    public void setWeek3fc(int week3fc) {
        this.week3fc = week3fc;
    }

    public int getWeek3dd() {
        return week3dd;
    }

    public void setWeek3dd(int week3dd) {
        this.week3dd = week3dd;
    }

    public int getWeek2os() {
        return week2os;
    }

    public void setWeek2os(int week2os) {
        this.week2os = week2os;
    }

    public int getWeek2sb() {
        return week2sb;
    }

    public void setWeek2sb(int week2sb) {
        this.week2sb = week2sb;
    }

    public int getWeek2sa() {
        return week2sa;
    }

    public void setWeek2sa(int week2sa) {
        this.week2sa = week2sa;
    }

    public int getWeek2fc() {
        return week2fc;
    }

    public void setWeek2fc(int week2fc) {
        this.week2fc = week2fc;
    }

    public int getWeek2dd() {
        return week2dd;
    }

    public void setWeek2dd(int week2dd) {
        this.week2dd = week2dd;
    }

    public int getWeek1os() {
        return week1os;
    }

    public void setWeek1os(int week1os) {
        this.week1os = week1os;
    }

    public int getWeek1sb() {
        return week1sb;
    }

    public void setWeek1sb(int week1sb) {
        this.week1sb = week1sb;
    }

    public int getWeek1sa() {
        return week1sa;
    }

    public void setWeek1sa(int week1sa) {
        this.week1sa = week1sa;
    }

    public int getWeek1fc() {
        return week1fc;
    }

    public void setWeek1fc(int week1fc) {
        this.week1fc = week1fc;
    }

    public int getWeek1dd() {
        return week1dd;
    }

    public void setWeek1dd(int week1dd) {
        this.week1dd = week1dd;
    }

    private int week2os;
    private int week2sb;
    private int week2sa;
    private int week2fc;
    private int week2dd;
    private int week1os;
    private int week1sb;
    private int week1sa;
    private int week1fc;
    private int week1dd;

    /**
     * Leaves every field at 0, so a week that was never filled in reads as 0 for each value rather
     * than as missing.
     */
    public DrivingScoreModel() {
    }

    public int getWeek4Ds() {
        return week4Ds;
    }

    public void setWeek4Ds(int week4Ds) {
        this.week4Ds = week4Ds;
    }

    public int getWeek3Ds() {
        return week3Ds;
    }

    public void setWeek3Ds(int week3Ds) {
        this.week3Ds = week3Ds;
    }

    public int getWeek2Ds() {
        return week2Ds;
    }

    public void setWeek2Ds(int week2Ds) {
        this.week2Ds = week2Ds;
    }

    public int getWeek1Ds() {
        return week1Ds;
    }

    public void setWeek1Ds(int week1Ds) {
        this.week1Ds = week1Ds;
    }

    /**
     * The explicit zeros match the default int value. The Ds fields are not computed from the five
     * counters for the same week, so callers must set them separately.
     */
    private int week4Ds = 0;
    private int week3Ds = 0;
    private int week2Ds = 0;
    private int week1Ds = 0;

    public int getWeek4os() {
        return week4os;
    }

    public void setWeek4os(int week4os) {
        this.week4os = week4os;
    }

    public int getWeek4sb() {
        return week4sb;
    }

    public void setWeek4sb(int week4sb) {
        this.week4sb = week4sb;
    }

    public int getWeek4sa() {
        return week4sa;
    }

    public void setWeek4sa(int week4sa) {
        this.week4sa = week4sa;
    }

    public int getWeek4fc() {
        return week4fc;
    }

    public void setWeek4fc(int week4fc) {
        this.week4fc = week4fc;
    }

    public int getWeek4dd() {
        return week4dd;
    }

    public void setWeek4dd(int week4dd) {
        this.week4dd = week4dd;
    }
}
