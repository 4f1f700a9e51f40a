/*
 * Flat mutable record for one check in JSON form: type names the kind and the other fields carry
 * its parameters. exists starts true.
 */
package com.gmail.andyjagello.biotensor.tasks;

public class JsonCheck {
    public String type;          // вид проверки
    public String ref;           // A>B или имя связи
    public String op;            // оператор сравнения
    public double value;         // порог
    public boolean exists = true;// должна/не должна существовать
    public String id;            // id нейрона
    public String layer;         // имя слоя
    public int min;              // минимальное количество
    public double threshold;     // порог сигнала для подсчёта событий
    public String text;          // фрагмент вывода консоли
}
