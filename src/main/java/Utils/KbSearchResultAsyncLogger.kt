package Utils
