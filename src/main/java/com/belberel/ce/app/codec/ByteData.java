/*
 * Growable byte array with separate write and read positions: writes append at pointer and grow
 * the array through checkSize, reads consume from readPointer, and getData copies out only the
 * bytes written so far. skip reserves room and returns its offset so a later positioned write can
 * fill it in; reset rewinds both positions without clearing any bytes.
 */
package com.belberel.ce.app.codec;

public class ByteData {
	  byte[] buf; 
      int    size; 
      int    pointer; 
      int readPointer;
      public ByteData(){
          size = 1024;
          buf = new byte[size];
          pointer = 0; 
          readPointer = 0;
      }

      /**
       * The given array becomes the backing store as is, and all of it counts as already written.
       */
      public ByteData(byte[] buf){
          if(buf != null){
              this.buf = buf;
              size = buf.length ;
              pointer = size;
          }else{
              size = 1024;
              this.buf = new byte[size];
              pointer = 0; 
          }
          readPointer = 0;
      }

      public void write(byte b){
          checkSize(1);
          buf[pointer++] = b;
      }

      public void write(byte[] b){
          checkSize(b.length);
          System.arraycopy(b, 0, buf, pointer, b.length);
          pointer += b.length;
      }

      /**
       * Doubles the capacity until pointer + addSize fits, starting from 1 when size is 0; e.g.
       * size 1024, pointer 1000, addSize 100 gives 2048.
       */
      public void checkSize(int addSize){
          int newSize = size > 0 ? size : 1;
          while(addSize + pointer > newSize){
              newSize *= 2;
          }
          if(size != newSize){
              size = newSize;
              byte[] newBuf = new byte[size];
              System.arraycopy(buf, 0, newBuf, 0, buf.length);
              buf = newBuf;
          }
      }

      public int skip(int size){
          int current = pointer;
          checkSize(size);
          pointer += size;
          return current;
      }

      /**
       * Neither positioned write grows the array or moves pointer, so the target range must
       * already lie within the written or reserved area.
       */
      public void write(int targetPosition, byte[] b){
          System.arraycopy(b, 0, buf, targetPosition, b.length);
      }

      public void write(int targetPosition, byte[] b, int length){
          System.arraycopy(b, 0, buf, targetPosition, length);
      }

      public byte read(){
          return buf[readPointer++];
      }

      public void read(byte[] b){
          System.arraycopy(buf, readPointer, b, 0, b.length);
          readPointer += b.length;
      }

      public int available(){// bytes left to read, -1 if the read pointer is past the data
          if(pointer >= readPointer){
        	  return pointer - readPointer;
          }else{
        	  return -1;
          }
      }

      public byte[] getData(){
          byte[] result = new byte[pointer];
          System.arraycopy(buf, 0, result, 0, pointer);
          return result;
      }

      public void reset(){
          pointer = 0;
          readPointer = 0;
      }

      public int readBack(int length){
          readPointer -= length;
          return readPointer;
      }

      /**
       * Removes rollBackCount bytes at the given offset by shifting the tail left; with 10 bytes
       * written, rollBack(2, 3) moves bytes 5 to 9 onto 2 to 6 and leaves pointer at 7.
       */
      public int rollBack(int pointer, int rollBackCount){
          System.arraycopy(buf, pointer+rollBackCount, buf, pointer, this.pointer-(pointer+rollBackCount));
          this.pointer -= rollBackCount;
          return this.pointer;
      }

      public static void main(String[] args) {

      }

}
